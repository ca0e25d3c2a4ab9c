/*
 * Wraps the backend's promotion endpoints, one method per endpoint, each naming its endpoint under
 * the "promo" store given to BaseApi. Most calls build a flat name-value list with params, post it
 * and cast the reply to the model class passed along. cachedConfig and keyValue use call directly
 * to choose the HTTP method and the reply shape. sendTextMessage_json_bulk posts a whole
 * MessagingKey as the body instead of parameters. No method checks or changes its arguments before
 * sending.
 */
package com.dalsavia.games.client;

import com.dalsavia.games.client.model.GamePromotionResultModel;
import com.dalsavia.games.client.model.KeyParams;
import com.dalsavia.games.client.model.MessagingKey;
import com.dalsavia.games.client.model.MessagingOperationResultSummary;
import com.wordnik.swagger.ApiException;

import java.util.List;

/**
 * The backend's promotions (all under "/promo/"): the promotion config, the install, update and
 * redeem activities, the user's promotion values and the text messages to invitees.
 */
public class PromoApi extends BaseApi {

	public PromoApi() {
		super("promo");
	}

	/** The game's promotion config as JSON text. */
	public String cachedConfig(String gameId) throws ApiException {
		// Passes no body and an empty container name, so the reply is read as a single String
		// rather than as a list.
		return (String) call("cachedConfig", "GET", params("gameId", gameId), null, "", String.class);
	}

	/**
	 * The sender and receiver each send a bsb id, a device id and a game id, followed by the
	 * activity id. Each name in params is paired with the argument right after it, so the order of
	 * the pairs matters.
	 */
	public GamePromotionResultModel installActivity(String senderBsbId, String senderDeviceId, String senderGameId,
			String receiverBsbId, String receiverDeviceId, String receiverGameId, String activityId) throws ApiException {
		return (GamePromotionResultModel) post("installActivity", params("senderBsbId", senderBsbId,
				"senderDeviceId", senderDeviceId, "senderGameId", senderGameId, "receiverBsbId", receiverBsbId,
				"receiverDeviceId", receiverDeviceId, "receiverGameId", receiverGameId, "activityId", activityId),
				GamePromotionResultModel.class);
	}

	/**
	 * Sends only the sender's side, unlike installActivity, which also carries the receiver's
	 * three ids.
	 */
	public GamePromotionResultModel updateActivity(String senderBsbId, String senderDeviceId, String senderGameId,
			String activityId) throws ApiException {
		return (GamePromotionResultModel) post("updateActivity", params("senderBsbId", senderBsbId,
				"senderDeviceId", senderDeviceId, "senderGameId", senderGameId, "activityId", activityId),
				GamePromotionResultModel.class);
	}

	/**
	 * rewardQty travels as a string like every other parameter here, so the caller must format any
	 * number before passing it.
	 */
	public GamePromotionResultModel redeemActivity(String senderBsbId, String senderDeviceId, String senderGameId,
			String senderMsisdn, String senderGeo, String senderCity, String senderNwVendor, String senderSimType,
			String rewardQty, String activityId) throws ApiException {
		return (GamePromotionResultModel) post("redeemActivity", params("senderBsbId", senderBsbId,
				"senderDeviceId", senderDeviceId, "senderGameId", senderGameId, "senderMsisdn", senderMsisdn,
				"senderGeo", senderGeo, "senderCity", senderCity, "senderNwVendor", senderNwVendor,
				"senderSimType", senderSimType, "rewardQty", rewardQty, "activityId", activityId),
				GamePromotionResultModel.class);
	}

	/** Reads the asked fields; the answer carries each field with its value. */
	public List<KeyParams> keyValue(List<KeyParams> keyParams) throws ApiException {
		// Posts the list as the body with no query parameters. The "List" container together with
		// KeyParams.class makes the reply a list of KeyParams, which is what the unchecked cast
		// relies on.
		return (List<KeyParams>) call("keyValue", "POST", params(), keyParams, "List", KeyParams.class);
	}

	/** Sends the sender's text message to up to twenty numbers. */
	public MessagingOperationResultSummary sendTextMessage(String senderId, String senderName, String senderMsisdn,
			String gameId, String activityId, String toGame, String msisdn1, String msisdn2, String msisdn3,
			String msisdn4, String msisdn5, String msisdn6, String msisdn7, String msisdn8, String msisdn9,
			String msisdn10, String msisdn11, String msisdn12, String msisdn13, String msisdn14, String msisdn15,
			String msisdn16, String msisdn17, String msisdn18, String msisdn19, String msisdn20) throws ApiException {
		// Each of the twenty number slots is sent under its own name, msisdn1 to msisdn20. For
		// more than twenty numbers, sendTextMessage_json_bulk takes a list inside a MessagingKey
		// instead.
		return (MessagingOperationResultSummary) post("sendTextMessage", params("senderId", senderId,
				"senderName", senderName, "senderMsisdn", senderMsisdn, "gameId", gameId, "activityId", activityId,
				"toGame", toGame, "msisdn1", msisdn1, "msisdn2", msisdn2, "msisdn3", msisdn3, "msisdn4", msisdn4,
				"msisdn5", msisdn5, "msisdn6", msisdn6, "msisdn7", msisdn7, "msisdn8", msisdn8, "msisdn9", msisdn9,
				"msisdn10", msisdn10, "msisdn11", msisdn11, "msisdn12", msisdn12, "msisdn13", msisdn13,
				"msisdn14", msisdn14, "msisdn15", msisdn15, "msisdn16", msisdn16, "msisdn17", msisdn17,
				"msisdn18", msisdn18, "msisdn19", msisdn19, "msisdn20", msisdn20), MessagingOperationResultSummary.class);
	}

	/** Sends the key's text message to all its msisdns. */
	public MessagingOperationResultSummary sendTextMessage_json_bulk(MessagingKey key) throws ApiException {
		// The whole MessagingKey is the post body rather than named parameters, so its msisdns
		// list is not capped by the method signature.
		return (MessagingOperationResultSummary) post("sendTextMessage_json_bulk", key,
				MessagingOperationResultSummary.class);
	}
}
