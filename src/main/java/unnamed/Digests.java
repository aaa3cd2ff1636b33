package unnamed;

/**
 * A message digest that data is fed into byte by byte or in blocks. DigestCalculator is the
 * implementation, on java.security.MessageDigest.
 */
public abstract class Digests
{
	protected final String algorithm;

	protected Digests(final String algorithm)
	{
		this.algorithm = algorithm;
	}

	/** A new digest of the named algorithm ("MD5", "SHA-256", ...). */
	public static Digests forAlgorithm(final String algorithm)
	{
		return new DigestCalculator(algorithm);
	}

	public static Digests getInstance(final String algorithm)
	{
		return forAlgorithm(algorithm);
	}

	public abstract void updateByte(byte input);

	public abstract void updateBytes(byte[] input, int offset, int len);

	/** Completes the digest and resets it. */
	public abstract byte[] finish();

	/** Adds bytes, completes the digest and resets it. */
	public abstract byte[] finishWith(byte[] bytes);

	public abstract void reset();

	public byte[] digest()
	{
		return finish();
	}

	public byte[] digest(final byte[] bytes)
	{
		return finishWith(bytes);
	}
}
