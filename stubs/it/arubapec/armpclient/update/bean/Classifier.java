/* Stand-in for the licence client's platform classifier of client builds. */
package it.arubapec.armpclient.update.bean;

public enum Classifier {
    MACOS_X64, LINUX_X64, WIN_X64, LINUX_X32, WIN_X86
}
