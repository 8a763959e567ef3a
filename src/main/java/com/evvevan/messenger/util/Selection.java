/*
 * SQL selection suffixes that follow a column name, each with a bound "?" placeholder.
 */
package com.evvevan.messenger.util;

public interface Selection {

    String ONE = " = ?";

    String IN_RANGE = " IN (?)";

}
