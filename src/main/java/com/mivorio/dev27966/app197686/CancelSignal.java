/*
 * A concrete DownloadTask with nothing added, so a cancel token can be created.
 */
package com.mivorio.dev27966.app197686;

public class CancelSignal extends DownloadTask {
}
