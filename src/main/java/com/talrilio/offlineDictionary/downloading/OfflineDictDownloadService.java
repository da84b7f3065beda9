package com.talrilio.offlineDictionary.downloading;

/**
 * The download service of this edition; OfflineDictDownloadServiceBase starts it by this name.
 */
public class OfflineDictDownloadService extends OfflineDictDownloadServiceBase {
}
