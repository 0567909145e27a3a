/* Stand-in for the validation library's constants. */
package it.actalis.vol.utils;

public class Constants {

    /** The name of the logger every part of the program writes to. */
    public static final String CAPI_LOGGER_NAME = "capi";
}
