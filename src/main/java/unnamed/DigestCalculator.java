/*
 * Adapts java.security.MessageDigest to the Digests interface. Each update, finish and reset call
 * is forwarded to one digest created in the constructor. finish and finishWith complete the hash,
 * and MessageDigest.digest also resets the digest for reuse.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestCalculator extends Digests
{
	MessageDigest digest;
	public DigestCalculator(final String algorithm)
	{
		super(algorithm);
		try
		{
			digest=MessageDigest.getInstance(algorithm);
		} catch (final NoSuchAlgorithmException e)
		{
			// An unknown algorithm name becomes an IllegalArgumentException that carries the name,
			// so callers need not handle a checked exception.
			throw new IllegalArgumentException("NoSuchAlgorithm:"+algorithm);
		}
	}

	@Override
	public void updateByte(final byte input){
		digest.update(input);
	}
	
	@Override
	public void updateBytes(final byte[] input, final int offset, final int len){
		digest.update(input, offset, len);
	}
	
	@Override
	public byte[] finish(){
		return digest.digest();
	}
	
	@Override
	public byte[] finishWith(byte[] bytes) {
		return digest.digest(bytes);
	}
	
	@Override
	public void reset(){
		digest.reset();
	}
	
	@Override
	public String toString(){
		return digest.toString();
	}
}
