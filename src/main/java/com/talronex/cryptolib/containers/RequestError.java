package com.talronex.cryptolib.containers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

//The JSON-RPC error element; the node's other fields (code, data, stack) are ignored
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestError {
	public String message;
}
