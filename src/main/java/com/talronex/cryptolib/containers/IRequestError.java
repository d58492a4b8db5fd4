package com.talronex.cryptolib.containers;

//Implemented by a mapping class whose answer element may carry a JSON-RPC error
public interface IRequestError {
	RequestError getError();
}
