package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class StringTable extends ResourceLabelProvider {
   private String[] strings = new String[0];
   /** The text getLabel gives for an index the table lacks. */
   private static String defaultText = "";

   /**
    * A text of the game's message table, the StringTable that Messages.load installs.
    */
   public static String get(int id) {
      return MessageLog.getMessage(id);
   }

   /**
    * The text table of a view, as ViewStrings reads it.
    */
   public static String[][] getStrings(int viewId) {
      return ViewStrings.getStrings(viewId);
   }

   @Override
   public String getLabel(int index) {
      return index < this.strings.length ? this.strings[index] : defaultText;
   }

   public static void setDefaultText(String text) {
      defaultText = text;
   }

   /**
    * A count below 0 gives an empty table. Each string is an int length followed by bytes in
    * AssetReader.encoding. Returns true even on failure, leaving the later entries null.
    */
   public boolean readStrings(InputStream stream) {
      DataInputStream dataIn = new DataInputStream(stream);

      try {
         int elementCount = dataIn.readInt();
         this.strings = new String[elementCount < 0 ? 0 : elementCount];

         for(int i = 0; i < this.strings.length; ++i) {
            byte[] strBuf = new byte[dataIn.readInt()];
            dataIn.readFully(strBuf);
            this.strings[i] = new String(strBuf, AssetReader.encoding);
         }
      } catch (Exception e) {
         return true;
      } finally {
         if (dataIn != null) {
            try {
               dataIn.close();
            } catch (Exception ignored) {
            }
         }

      }

      return true;
   }
}
