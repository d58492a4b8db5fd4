package com.talronex.cryptolib;

public class CryptoLib {
	private final String nodeString;

	//nodeString is the URL of the crypto node's JSON-RPC endpoint
	public CryptoLib(String nodeString) {
		this.nodeString = nodeString;
	}

	public String getNodeString() {
		return nodeString;
	}
}
