package com.valberio.bean;

/**
 * A friend as the friend list shows it: the same row as Friend.
 */
public class Relatives extends Friend {
}
