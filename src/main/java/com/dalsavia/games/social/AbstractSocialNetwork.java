/*
 * Empty abstract base implementing SocialNetwork, with no members of its own.
 */
package com.dalsavia.games.social;

public abstract class AbstractSocialNetwork implements SocialNetwork {
	
}
