/*
 * Name and login returned by an OAuthClient after authentication.
 */
package hr.fer.fepa.commons.communication;

public record UserInfo(String name, String login) {}
