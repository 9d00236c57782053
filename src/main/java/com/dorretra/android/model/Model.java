package com.dorretra.android.model;

/**
 * A plain id/name pair (e.g. an FAQ question and its answer).
 */
public class Model {

	public String id;
	public String name;

}
