/*
 * Stands in for the SMS gateway www.myvaluefirst.com (https): GET /smpp/sendsms with username,
 * password, from, to and text takes the message for sending, keeps it and answers "Sent." with the
 * message's id; a request without an account, a recipient or a text answers an error. The gateway's
 * side towards the phone: deliver hands the kept messages to the device as the SMS_RECEIVED
 * broadcast that the phone raises for an arriving SMS (one GSM SMS-DELIVER pdu from the sender id).
 */
package standin;

import android.content.Context;
import android.content.Intent;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsGatewayHost {

	/** The messages taken for sending (username, password, from, to, text), in their order. */
	public static final List<Map<String, String>> messages = new CopyOnWriteArrayList<Map<String, String>>();
	private static int delivered;

	public static void register() throws IOException {
		messages.clear();
		delivered = 0;
		StandInServer.host("www.myvaluefirst.com", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (!exchange.getRequestURI().getPath().equals("/smpp/sendsms")) {
					StandInServer.respond(exchange, 404, "text/plain", "Not found".getBytes());
					return;
				}
				Map<String, String> sms = StandInServer.query(exchange);
				String answer;
				if (isBlank(sms.get("username")) || isBlank(sms.get("password"))) {
					answer = "Error: authentication failed";
				} else if (isBlank(sms.get("to")) || isBlank(sms.get("text"))) {
					answer = "Error: recipient or text missing";
				} else {
					messages.add(sms);
					answer = "Sent. id=" + messages.size();
				}
				StandInServer.respond(exchange, 200, "text/plain", answer.getBytes());
			}
		});
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	/** Delivers the messages sent since the last delivery to the device; answers how many. */
	public static synchronized int deliver(Context context) {
		int count = 0;
		for (; delivered < messages.size(); delivered++, count++) {
			Map<String, String> sms = messages.get(delivered);
			toDevice(context, sms.get("from"), sms.get("text"));
		}
		return count;
	}

	/** The phone's SMS_RECEIVED broadcast for a text from an alphanumeric sender id. */
	public static void toDevice(Context context, String from, String text) {
		try {
			ByteArrayOutputStream pdu = new ByteArrayOutputStream();
			pdu.write(0); // no service centre address
			pdu.write(0x04); // SMS-DELIVER, no more messages
			byte[] sender = GsmAlphabet.stringToGsm7BitPacked(from);
			pdu.write((sender[0] * 7 + 3) / 4); // address length in semi-octets
			pdu.write(0xD0); // alphanumeric address
			pdu.write(sender, 1, sender.length - 1);
			pdu.write(0); // protocol id
			pdu.write(0); // GSM 7-bit default alphabet
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			int[] stamp = { now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
					now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0 };
			for (int field : stamp) {
				pdu.write((field % 10) << 4 | field / 10); // semi-octets swapped
			}
			byte[] body = GsmAlphabet.stringToGsm7BitPacked(text); // septet count, then the septets
			pdu.write(body, 0, body.length);
			Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
			intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
			intent.putExtra("format", "3gpp");
			context.sendBroadcast(intent);
		} catch (EncodeException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
