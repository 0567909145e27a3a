/* Stand-in for the crypto library's message languages. */
package it.actalis.ellips.capi.core.msg;

public enum LanguagesCode {
    IT, EN
}
