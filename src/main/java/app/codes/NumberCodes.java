/*
 * getCodes builds a fresh array on each call, so one caller's changes never reach another's.
 */
package app.codes;

/**
 * The built-in blacklist: numbers that are blocked when pref_block_in_app_blacklist is on.
 * Numbers are compared as they arrive after the country and custom prefixes are stripped.
 */
public class NumberCodes {

    public String[] getCodes() {
        return new String[] {"5550100", "5550101", "5550123", "5550199"};
    }
}
