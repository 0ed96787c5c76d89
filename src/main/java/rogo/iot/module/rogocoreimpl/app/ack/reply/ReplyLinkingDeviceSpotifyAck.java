/*
 * Ack reply holding a spotifyId and a credentials string, each replaceable through its setter
 * after construction.
 */
package rogo.iot.module.rogocoreimpl.app.ack.reply;

public class ReplyLinkingDeviceSpotifyAck extends IReplyAck {
	private String spotifyId;
	private String credentials;
	
	public ReplyLinkingDeviceSpotifyAck(String spotifyId, String credentials) {
		this.spotifyId = spotifyId;
		this.credentials = credentials;
		// The inherited setSuccess is called here, so every instance starts marked successful
		// without the caller setting it.
		this.setSuccess(true);
	}

	public String getSpotifyId() {
		return spotifyId;
	}

	public void setSpotifyId(String spotifyId) {
		this.spotifyId = spotifyId;
	}

	public String getCredentials() {
		return credentials;
	}

	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}
}
