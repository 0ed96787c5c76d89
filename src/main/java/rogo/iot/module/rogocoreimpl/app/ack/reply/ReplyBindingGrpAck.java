/*
 * Ack reply that maps group numbers to element arrays, with two checks that test an element list
 * against one group.
 */
package rogo.iot.module.rogocoreimpl.app.ack.reply;

import java.util.HashMap;

import rogo.iot.module.utils.ArrayUtil;

public class ReplyBindingGrpAck extends IReplyAck {
	private HashMap<Integer, int[]> grpElms;

	public ReplyBindingGrpAck(HashMap<Integer, int[]> elmGrps) {
		this.grpElms = elmGrps;
	}

	public HashMap<Integer, int[]> getElmGrps() {
		return grpElms;
	}

	public void setElmGrps(HashMap<Integer, int[]> elmGrps) {
		this.grpElms = elmGrps;
	}

	/**
	 * True only when elms is non-null, the group is mapped and its array holds each element; an
	 * empty elms array gives true.
	 */
	public boolean isElmsInThisGrp(int grp, int[] elms) {
		if (elms == null) {
			return false;
		}
		int[] newElms = grpElms.get(grp);
		if (newElms == null) {
			return false;
		}
		for (int elm : elms) {
			if (!ArrayUtil.hasIntValue(newElms, elm)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null elms or an unmapped group give true, and so does an empty elms array, so both checks
	 * can be true at once.
	 */
	public boolean isElmsNotInThisGrp(int grp, int[] elms) {
		if (elms == null) {
			return true;
		}
		int[] newElms = grpElms.get(grp);
		if (newElms == null) {
			return true;
		}
		for (int elm : elms) {
			if (ArrayUtil.hasIntValue(newElms, elm)) {
				return false;
			}
		}
		return true;
	}
}
