package com.dalsavia.games.social.experimental;

import android.content.Intent;
import android.os.Bundle;

import com.dalsavia.games.social.SocialNetwork;
import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.exceptions.MethodNotSupportedException;

import java.util.List;

/**
 * Implements SocialNetwork with inert defaults: login and logout report false, the getters return
 * null, the activity-result and destroy hooks do nothing, and posting a story or sending a
 * challenge always throws MethodNotSupportedException.
 */
public class AbstractSocialNetwork implements SocialNetwork {

	public boolean login() {
		return false;
	}

	public boolean logout() {
		return false;
	}

	public SocialUser getCurrentUser() {
		return null;
	}

	@Override
	public String getNetworkId() {
		return null;
	}

	public String getConfig() {
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public List<SocialUser> getUsers(List<String> userIds) {
		return null;
	}

	@Override
	public void postStory(Bundle storyDetails) throws MethodNotSupportedException {
		throw new MethodNotSupportedException("post story method is not supported");
	}

	@Override
	public void sendChallenge(Bundle challengeDetails) throws MethodNotSupportedException {
		throw new MethodNotSupportedException("send challenge method is not supported");
	}
	
}
