package com.dalsavia.games.client;

import com.dalsavia.games.client.model.MessagingKey;
import com.dalsavia.games.client.model.MessagingOperationResultSummary;
import com.wordnik.swagger.ApiException;

/**
 * The backend's messaging: push notifications to users by their BSB ids.
 */
public class MessagingApi extends BaseApi {

	public MessagingApi() {
		super("messaging");
	}

	/** Sends the key's message to its bsbKey ids; the summary tells which ids got it. */
	public MessagingOperationResultSummary sendVerboseNotificationMessage_json(MessagingKey key) throws ApiException {
		return (MessagingOperationResultSummary) post("sendVerboseNotificationMessage_json", key,
				MessagingOperationResultSummary.class);
	}
}
