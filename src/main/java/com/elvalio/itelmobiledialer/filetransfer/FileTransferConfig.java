/*
 * Holds two mutable static settings for file transfer: a limit equal to Short.MAX_VALUE and an on
 * switch.
 */
package com.elvalio.itelmobiledialer.filetransfer;

public final class FileTransferConfig {

    public static int maxShortValue = Short.MAX_VALUE;
    public static boolean enabled = true;
}
