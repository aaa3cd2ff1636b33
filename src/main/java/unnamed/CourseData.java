/*
 * Holds one course's data and metadata, with static lookups that scan a Vector of CourseData for a
 * matching typeId or name.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class CourseData{
	
	public byte[][][] cells;
	
	public String name;
	public int flags;

	public int[] slots;
	public ItemDef layout;
	public byte[] data;
	public ItemList firstSection;
	public ItemList secondSection;
	public FxEntry bufferPool;
	public MemoryResourceLoader header;
	public MemoryResourceLoader footer;
	public int typeId, variant;
	public long[] times;
	public String[] labels;
	public int[] counts;
  {
	  slots = ArrayUtil.EMPTY_INTS;
	 flags = 0;
  }
	
public static CourseData findById(Vector vector, int id) {
        CourseData course;
        for (int idx = 0; idx < vector.size(); idx++) {
            course = (CourseData) vector.elementAt(idx);
            if (course.typeId == id){
               return course;
            }
        }
        course = null;
        return course;
    }
	
	/**
	 * Returns the first element whose name equals the argument, or null; every element scanned
	 * before a match needs a non-null name, since equals is called on it.
	 */
	public static CourseData findByName(Vector vector, String name)
	{
		CourseData ret = null;
		for (int i = 0; i < vector.size(); i++) {
			ret = (CourseData)vector.elementAt(i);
			if (ret.name.equals(name))
				break;
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Builds a new array from the old bytes followed by dt, treating null data as empty; 3
	 * existing bytes plus 2 new ones give a 5-byte array.
	 */
	public void appendData(byte[] dt) throws IOException{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if(this.data==null)
			this.data = ArrayUtil.EMPTY_BYTES;
		baos.write(this.data);
		baos.write(dt);
		this.data = baos.toByteArray();
	}
	
}
