/*
 * Declares an empty subclass of the support library's FileProvider.
 */
package mediadownloader.app;

public class GenericFileProvider extends android.support.v4.content.FileProvider {

}
