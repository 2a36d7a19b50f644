/*
 * Four coded errors that the updater's calls reject with: a refused or cancelled download, a file
 * that fails the APK signer check, and an unknown update path.
 */
package com.bridarel.apkupdater

import expo.modules.kotlin.exception.CodedException

class InvalidDownloadException : CodedException("The APK download was refused.")

class CancelledDownloadException : CodedException("The APK download was cancelled.")

class InvalidApkException : CodedException("The file is not an APK with exactly one signer.")

class InvalidUpdatePathException : CodedException("The path does not name a downloaded APK.")
