package unnamed;

/**
 * A media resource (sound or image data). prepare makes it ready to use, stop ends its use and
 * release frees it.
 */
public interface MediaSource extends DataSource {
	void prepare(MediaSource overwrap, boolean useOnce) throws Exception;

	void stop();

	void release();
}
