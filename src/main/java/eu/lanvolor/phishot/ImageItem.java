/*
 * Immutable holder of one gallery image's file path.
 */
package eu.lanvolor.phishot;

class ImageItem
{
    private final String path;
    ImageItem(String path) { this.path = path; }
    public String getPath() { return path; }
}
