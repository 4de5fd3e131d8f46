/*
 * Holds the outcome of one verify call: the pass flag, the signer subjects and the messages each
 * joined into one newline-separated string (empty when the list was empty), and a possibly null
 * signature time.
 */
package com.elverel.connector.verifier;

import java.util.Date;
import java.util.List;

public class VerificationResult {
	private boolean m_verified;
	private String m_certs;
	private String m_messages;
	private Date m_timestamp;

	public VerificationResult(boolean verified, List<String> certs, List<String> messages,
			Date timestamp) {
		m_verified = verified;
		m_certs = String.join("\n", certs);
		m_messages = String.join("\n", messages);
		m_timestamp = timestamp;
	}

	public boolean isVerified() {
		return m_verified;
	}

	public String getCerts() {
		return m_certs;
	}

	public String getMessages() {
		return m_messages;
	}

	public Date getTimestamp() {
		return m_timestamp;
	}
}
