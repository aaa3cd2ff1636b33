/*
 * Keeps a fixed-size index in scratchpad 0 that maps each archive slot to a resource type and up
 * to five resource ids, and stores or reassembles data split across those resources. The
 * constructor loads the source bytes and rewrites the header and index when the stored magic or
 * version does not match. write cuts an input stream into slices, turns each into a ResourceEntry,
 * resolves each entry to a resource id and records the ids through writeEntry. open reads them
 * back through readEntryIndex and joins the chunks in a ChunkWriter.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceArchive {
    /**
     * The header is a 4-byte magic and a 2-byte version, padded to byte 16 where the index starts.
     */
    final int magic = ArrayUtil.pack4('A', 'R', 'C', ' ');
    final int version = 4;
    final int headerOffset = 0;
    final int indexOffset = 16;
    
    // Index entry: 2 bytes type | 1 byte padding | 1 byte id count | 4 bytes per id
  
    public final int maxEntries = 200;
    /**
     * 24 bytes hold the 4-byte entry head plus maxSlices ids of 4 bytes each: 4+5*4.
     */
    final int entrySize = 24;
    final int maxSlices = 5;
    /**
     * 16 + 24*200 = 4816 bytes are reserved for the header and index.
     */
    final int indexSize = headerOffset + indexOffset + (entrySize * maxEntries);
  
    /**
     * Source byte arrays used by write; the constructor fills it with one.
     */
    byte[][] sources;
  
    public static ResourceArchive instance;
  
    public ResourceArchive(ResourceLoader loader, String path) {
      try {
        sources = new byte[][] { AssetReader.readBytes(loader, path) };
        
        boolean valid = false;
    
        // Reads only the header fields from the start of scratchpad 0.
        DataInputStream dis = ScratchpadStore.openScratchpadInput(0, headerOffset, entrySize);
        
        try {
          // Both fields are always read
          valid = dis.readInt() == magic & dis.readUnsignedShort() == version;
        } finally {
          dis.close();
        }
    
        // On a mismatch the whole header and index area is rewritten, replacing any stored
        // entries.
        if (valid == false) {
          
          DataOutputStream dos = ScratchpadStore.openScratchpadOutput(0, headerOffset, indexSize);
          
          try {
            dos.writeInt(magic);
            dos.writeShort(version);
            // 16-4-2 = 10 bytes finish the header, then 4800 bytes cover the index.
            AssetReader.writePadding(dos, indexOffset-4-2);
            AssetReader.writePadding(dos, indexSize-indexOffset);
          } finally {
            dos.close();
          }
        }
      } catch (Exception e) {
        // Failures are logged and the object is still built; if reading the path failed, sources
        // stays null.
        GameLoop.logError("", e);
      }
    }
    
    /**
     * A slot starts at 16 + archiveId*24, so archiveId 3 starts at byte 88. The id count is
     * written as one byte, and write caps it at maxSlices.
     */
    private void writeEntry(int archiveId, int resourceType, int[] resourceIds) throws IOException {
      DataOutputStream dos = ScratchpadStore.openScratchpadOutput(0, headerOffset + indexOffset + archiveId*entrySize, entrySize);
      
      try {				
        dos.writeShort(resourceType);
        dos.writeByte(0);
        dos.writeByte(resourceIds.length);
        
        for (int i = 0; i < resourceIds.length; i++) {
          dos.writeInt(resourceIds[i]);
        }
      } finally {
        dos.close();
      }
    }
  
    /**
     * Draws the frame of a screen that paints its own content: what its renderer (such as a
     * PanelBorder) draws behind it.
     */
    public static void drawBackground(Component screen, Graphics g) {
        if (screen.getRenderer() != null) {
            screen.getRenderer().paint(screen, g);
        }
    }

    /**
     * Returns null when the slot is empty, holds another type, a chunk fails to read or a
     * RequestException occurs. Otherwise it returns one stream of all chunks in stored id order.
     */
    public InputStream open(String path, int archiveId, int resourceType) throws IOException {
      InputStream is = null;
      
      int[] resourceIds = readEntryIndex(path, archiveId, resourceType);
      
      if (resourceIds != null) {
        ChunkWriter cw = new ChunkWriter();
        
        try {
          for (int i = 0; i < resourceIds.length; i++) {
            ResourceSource entry = ResourceSource.get(resourceIds[i]);
            
            InputStream chunkIn = entry.openStream();
            
            try {
              DataInputStream dis = new DataInputStream(chunkIn);
              
              // readInto appends this chunk to cw; false aborts the whole read.
              if (!AssetReader.readInto(path, cw, dis)) {
                if (Flags.flagTwo) {
                  GameLoop.logWarning(path + MessageLog.getMessage(420)); //$NON-NLS-1$
                }
                return null;
              }
            } finally {
              chunkIn.close();
            }
          }
        } catch(RequestException e) {
          // Code 2 is logged only under flagTwo; other codes are always logged with the exception.
          if (e.getCode() == 2) {
            if (Flags.flagTwo) {
              GameLoop.logWarning(path + MessageLog.getMessage(421)); //$NON-NLS-1$
            }
          } else {
            GameLoop.logWarning(MessageLog.getMessage(11), e);
          }
          return null;
        } finally {
          // Runs on every exit, including the early returns.
          cw.close();
        }
        
        // The joined data is taken once the writer is closed
        is = cw.toStream();
      }   
      
      return is;
    }
    
    /**
     * Uses the archive's own sources.
     */
    public void write(String path, int archiveId, InputStream data, int resourceType, int size) throws IOException { write(path, archiveId, data, resourceType, size, sources); }
  
    public void write(String path, int archiveId, InputStream data, int resourceType, int size, byte[][] resources) throws IOException {
      // Verification is off for one platform code; it controls copyChunk and the per-entry error
      // check.
      boolean verify = !PlatformCode.code.equalsIgnoreCase("P04C");
      
      int sliceCapacity = AssetReader.sizeOf(path, resources, 100000);
      // The slice count is size divided by capacity, rounded up: 250000 bytes at 100000 per slice
      // give 3 slices of 100000, 100000 and 50000.
      int sliceCount = ArrayUtil.divideCeil(size, sliceCapacity);
      
      // More slices than maxSlices would not fit in an index entry, so nothing is stored.
      if (sliceCount > maxSlices) {
        GameLoop.logWarning(MessageLog.getMessage(127)); //$NON-NLS-1$
        return;
      }
      
      ResourceEntry[] entries = null;
      
      try {
        entries = new ResourceEntry[sliceCount];
        for (int i = 0; i < entries.length; i++) {
          // Slices take resource bytes in rotation, slice i using resources[i % resources.length].
          byte[] res = resources[i % resources.length];
          int chunkSize = Math.min(sliceCapacity, size);
          
          ChunkWriter sliceOut = new ChunkWriter(100000);
          AssetReader.copyChunk(verify, path, sliceOut, res, data, chunkSize);
          sliceOut.close();
          
          entries[i] = ResourceEntries.fromBytes(sliceOut.toStream());
          size -= chunkSize;
        }
        
        for (int i = 0; i < entries.length; i++) {
          entries[i].load();
          // An entry with an error stops the write before the index changes.
          if (verify && entries[i].hasError()) {
            GameLoop.logWarning(MessageLog.getMessage(122)); //$NON-NLS-1$
            return;
          }
        }
        
        boolean savedToArchive = false;
  
        int[] resourceIds = null;
        
        try {
          // When the platform code does not start with "P", ids come from ResourceSource.idsOf;
          // otherwise the per-entry lookup below is used.
          if (!(PlatformCode.code.startsWith("P") && entries.length >= 0)) {
            GameLoop.logWarning(MessageLog.getMessage(123)); //$NON-NLS-1$
            resourceIds = ResourceSource.idsOf(entries);
          } else {
            savedToArchive = true;
          }
        } catch (PlayerException e) {
          e.printStackTrace();
          int ec = e.getCode();
          // PlayerException codes 2 and 4, and any RecordException, fall back to the per-entry
          // lookup; other PlayerException codes propagate.
          if (ec == 2 || ec == 4) {
            savedToArchive = true;
            resourceIds = null;
          } else {
            throw e;
          }
        } catch (RecordException e) {
          savedToArchive = true;
        }
        
        if (savedToArchive) {
          GameLoop.logWarning(ArrayUtil.replaceAll(MessageLog.getMessage(124), "$Count", "" + entries.length)); //$NON-NLS-1$ //$NON-NLS-2$
          resourceIds = new int[entries.length];
          
          for (int i = 0; i < entries.length; i++) {
            int sourceId = ResourceSource.idOf(entries[i]);
            // A single unresolved entry (-1) discards all ids, so no partial entry is written.
            if (sourceId == -1) {
              resourceIds = null;
              break;
            } else {
              resourceIds[i] = sourceId;
            }
          }
        }
        
        if (resourceIds != null) {
          writeEntry(archiveId, resourceType, resourceIds);
        } else {
          // The index slot keeps its previous contents.
          GameLoop.logWarning(MessageLog.getMessage(125)); //$NON-NLS-1$
        }
      } finally {
        // Entries built so far are closed and released on every exit; the null checks cover a
        // failure partway through building them.
        if (entries != null) {
          for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
              entries[i].close();
              entries[i].release();
            }
          }
        }
      }
    }
  
    /**
     * Reads the slot for archiveId. It returns null for an id count of 0, checked before the type,
     * or for a type other than resourceType; otherwise it returns the ids in stored order.
     */
    int[] readEntryIndex(String path, int archiveId, int resourceType) throws IOException {
      int[] ids = null;
      
      DataInputStream dis = ScratchpadStore.openScratchpadInput(0, headerOffset + indexOffset + archiveId*entrySize, entrySize);
      
      try {
        int type = dis.readUnsignedShort();
        /* pad = */dis.readByte();
        int idCount/* : 0-255 */ = dis.readUnsignedByte();
  
        if (idCount == 0) {
          return null;
        } else if (type != resourceType) {
          if (Flags.flagTwo) {
            GameLoop.logWarning(ArrayUtil.replaceAll(MessageLog.getMessage(126), "$Path", path));
          }
          return null;
        }
        
        ids = new int[idCount];
        
        for(int i = 0; i < ids.length; i++) {
          ids[i] = dis.readInt();
        }
      } finally {
        dis.close();
      }
          
      return ids;
    }
  }
