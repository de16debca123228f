/*
 * Empty marker interface; implementing it adds no methods or behavior.
 */
package download;

public interface DownloadTaskOwner {
}
