package at.alletec.db;

/**
 * The kinds of stored objects: the value classes of CI data and the objects that can be locked.
 */
public enum ClassID {
	CISTRING, CILONG, CIDOUBLE, DOMAIN
}
