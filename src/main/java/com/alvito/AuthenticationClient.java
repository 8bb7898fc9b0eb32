/*
 * Holds one authenticated client's record: the setters fill it in, authTime is read back to judge
 * expiry, and idx is read only by toString.
 */
package com.alvito;

/**
 * 인증받은 클라이언트 하나의 인덱스, IP, 마지막 인증 시간(ms).
 */
class AuthenticationClient {

	private String idx;

	private String ip;

	private long authTime;

	public void setIdx(String idx) {
		this.idx = idx;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public long getAuthTime() {
		return authTime;
	}

	public void setAuthTime(long authTime) {
		this.authTime = authTime;
	}

	public String toString() {
		return "AuthenticationClient [idx=" + idx + ", ip=" + ip + ", authTime=" + authTime + "]";
	}
}
