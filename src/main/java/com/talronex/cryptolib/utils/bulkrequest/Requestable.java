package com.talronex.cryptolib.utils.bulkrequest;

public interface Requestable {
	//How many requests this requestable counts for in a batch of at most 500
	int requestSize();

	//The JSON text of this request under the given id
	String getAsRequest(int id);
}
