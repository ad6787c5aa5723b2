package com.branevik.rbac;

/** Who the current thread works for, and the rules that bound it; null rules allow everything. */
public class Actor {
	/** Bypasses every guard. */
	public boolean rootEquivalent = false;
	/** What the actor is, e.g. "user" or "job". */
	public String kind = "user";
	/** The backend paths the actor may use. */
	public Scope paths = null;
	/** The hosts the actor may call out to. */
	public Scope endpoints = null;
	/** The profiles the actor may use. */
	public ProfileRule profiles = null;
}
