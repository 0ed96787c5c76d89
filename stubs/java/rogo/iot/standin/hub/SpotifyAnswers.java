package rogo.iot.standin.hub;

import rogo.iot.share.iotmsg.builder.IoTMsgBlockBuilder;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSection;
import rogo.iot.share.iotmsg.define.IoTMsgCmdSectionExtra;
import rogo.iot.share.iotmsg.define.IoTMsgCmdType;

/**
 * Stand-in answers of a speaker ({@link HubStandIn}: a device whose model lists attribute 45489,
 * Spotify Connect) to Spotify linking. A pairing request (SET_ACK
 * MEDIA___SPOTIFY_REQUEST_LINKING_ACCOUNT, block 40 the speaker's eid, block 01 the pairing code)
 * is acked and the speaker waits for its user to enter that code in their Spotify app
 * ({@link HubStandIn#acceptSpotifyCode}, before or after); then it answers with a NOTIFY of the
 * request's tid, block 01 the code, block 02 the account's Spotify id, block 04 its name. An unlink
 * (MEDIA___SPOTIFY_UNLINK_ACCOUNT, block 40) drops a waiting pairing and is acked. Any other eid
 * gets a failure ack.
 */
final class SpotifyAnswers {
    private static final int ATTR_SPOTIFY = 45489;

    private SpotifyAnswers() {
    }

    static void register(HubStandIn hub) {
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.MEDIA, IoTMsgCmdSectionExtra.MEDIA___SPOTIFY_REQUEST_LINKING_ACCOUNT, SpotifyAnswers::pair);
        hub.on(IoTMsgCmdType.SET_ACK, IoTMsgCmdSection.MEDIA, IoTMsgCmdSectionExtra.MEDIA___SPOTIFY_UNLINK_ACCOUNT, SpotifyAnswers::unlink);
    }

    private static void pair(HubCommand cmd) {
        HubDevice speaker = speaker(cmd);
        String code = cmd.reader.readCheckHexId();
        if (speaker == null || code == null) {
            cmd.nack(1);
            return;
        }
        speaker.waiting = cmd;
        speaker.waitingCode = code;
        cmd.ack();
        link(cmd.hub);
    }

    private static void unlink(HubCommand cmd) {
        HubDevice speaker = speaker(cmd);
        if (speaker == null) {
            cmd.nack(1);
            return;
        }
        speaker.waiting = null;
        cmd.ack();
    }

    static void accept(HubStandIn hub, String code, String spotifyId, String spotifyName) {
        hub.spotifyCodes.put(code.toLowerCase(), new String[]{spotifyId, spotifyName});
        link(hub);
    }

    /** Each speaker waiting on a code its user entered links the user's account. */
    private static void link(HubStandIn hub) {
        for (HubDevice speaker : hub.devices()) {
            String[] account = speaker.waiting != null && speaker.waitingCode != null ? hub.spotifyCodes.remove(speaker.waitingCode.toLowerCase()) : null;
            if (account != null) {
                IoTMsgBlockBuilder reply = speaker.waiting.builder(IoTMsgCmdType.NOTIFY_MSG, IoTMsgCmdSection.MEDIA,
                        IoTMsgCmdSectionExtra.MEDIA___SPOTIFY_REQUEST_LINKING_ACCOUNT);
                reply.addBlockIDHex(speaker.waitingCode);
                reply.addBlockIDString(account[0]);
                reply.addBlockString(account[1]);
                speaker.waiting.reply(reply);
                speaker.waiting = null;
            }
        }
    }

    private static HubDevice speaker(HubCommand cmd) {
        HubDevice device = cmd.hub.device(cmd.reader.readCheckEid());
        return device != null && device.supports(ATTR_SPOTIFY) ? device : null;
    }
}
