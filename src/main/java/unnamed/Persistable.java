package unnamed;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

/**
 * 청크 단위로 읽고 쓰는 객체.
 */
public interface Persistable {

	/** 스트림에서 읽는다. */
	public boolean read(DataInputStream dis) throws IOException;

	/** 직렬화한다. */
	public void write(DataOutput dos) throws IOException;

}
