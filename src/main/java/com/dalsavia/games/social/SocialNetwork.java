package com.dalsavia.games.social;

import android.content.Intent;
import android.os.Bundle;

import com.dalsavia.games.social.exceptions.ChallengeArgumentMissingException;
import com.dalsavia.games.social.exceptions.IllegalLoginStateException;
import com.dalsavia.games.social.exceptions.MethodNotSupportedException;
import com.dalsavia.games.social.exceptions.NetworkErrorException;
import com.dalsavia.games.social.exceptions.StoryArgumentMissingException;

import java.util.List;

/**
 * A social network interface that defines basic functionalities of a social network.
 */
public interface SocialNetwork {
	
	/**
	 * 
	 * @return Identifier for the social network.
	 */
	
	public String getNetworkId();
	
	/**
	 * Forwards an activity result to the network so it can finish flows it started from the
	 * hosting activity, such as login. Implementations receive the request code, result code and
	 * intent unchanged.
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent intent);
	
	/**
	 * Called when the hosting activity is destroyed so the network can release what it holds.
	 * Calls made after this are not expected to work.
	 */
	public void onDestroy();
	
	
	/**
	 * 
	 * @param userIds IDs of the users to be retrieved.
	 * @return List of SocialUser objects for the given userIds.
	 */
	public List<SocialUser> getUsers(List<String> userIds);
	
	
	/**
	 * Performs login on the social network.
	 * 
	 */
	public boolean login();
	
	/**
	 * Performs logout from social network.
	 * @return true for successful logout.
	 */
	public boolean logout();
	
	
	/**
	 * Getter for current user info on this social network.
	 * @return A SocialUser instance of the current logged in user. 
	 * @throws IllegalLoginStateException
	 * @throws NetworkErrorException
	 */
	public SocialUser getCurrentUser() throws IllegalLoginStateException, NetworkErrorException;

	/**
	 * 
	 * Posts a story on the social network.
	 * 
	 * @param bundle Any arguments required for achieving the story
	 * @throws MethodNotSupportedException
	 * @throws StoryArgumentMissingException 
	 */
	public void postStory(Bundle bundle) throws MethodNotSupportedException, StoryArgumentMissingException;
	
	/**
	 * Sends a challenge on the social network.
	 * 
	 * @param arguments Any arguments required for achieving the challenge
	 * @throws ChallengeArgumentMissingException
	 * @throws MethodNotSupportedException
	 */
	public void sendChallenge(Bundle arguments) throws ChallengeArgumentMissingException,
	MethodNotSupportedException;

}
