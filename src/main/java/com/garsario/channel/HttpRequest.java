package com.garsario.channel;

final class HttpRequest {
	HttpRequest(String url, boolean wifiRequired, boolean blockNonWifi, String body) { }
	byte[] send() throws java.io.IOException { return null; }
}
