/*
 * Fragments that DatabaseHelper concatenates into create statements; the spaces inside each string
 * are what keep names, types and clauses apart.
 */
package com.velvino.khachack.provider;

/**
 * Holds Constants which are used to create tables
 */
public class SQLConstants {
	public static final String CREATE_STR = "create table  ";
	public static final String END_STR = ");";
	public static final String DATA_TEXT = " text";
	public static final String DATA_DATE_TIME = " datetime";
	public static final String DATA_INTEGER = " integer";
	public static final String DATA_VARCHAR = " varchar";
	/**
	 * Spaces on both sides let it follow a type as a column constraint ("text unique ,") or begin
	 * a table constraint after a comma.
	 */
	public static final String DATA_UNIQUE = " unique ";
	public static final String DATA_INT_PK = " integer primary key";
	public static final String END_BRACE = ")";
	public static final String START_STR = "(";
	/**
	 * No leading space: it follows END_BRACE directly, giving ")on conflict replace", which SQLite
	 * still splits into tokens.
	 */
	public static final String CONFLICT_STR_REPLACE = "on conflict replace";
	public static final String CONFLICT_STR_IGNORE = "on conflict ignore";
	public static final String DATA_WHERE = " = ";
	public static final String DATA_AND = " AND ";
	public static final String DATA_OR = " OR ";
	public static final String DEFAULT = " default ";

}
