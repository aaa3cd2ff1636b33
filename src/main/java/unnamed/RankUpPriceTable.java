/*
 * Looks up the price of ranking up an equipment stack in a CSV, by the item's required level and
 * by the stack's version, which picks the rare, unique, epic or heroic column.
 */
package unnamed;

import java.io.IOException;

public class RankUpPriceTable
{
   public static int getRankUpPrice(ResourceLoader loader, ItemStack stack) throws IOException
   {
      int price = 0;
      int level = ((EquipItem)stack.def).requiredLevel;
      CsvReader csv = new CsvReader(loader, "item/equiprankup_price.csv", 2);

      // The first row whose weapon level reaches the item's level decides the price
      while (csv.nextRow())
      {
         int rowLevel = csv.intByName("100.weponlv");
         if (rowLevel >= level)
         {
            // Versions 0 to 3 select a column; any other version prices at 0, as does an item
            // level above every row.
            switch (stack.version)
            {
               case 0:
                  price = csv.intByName("100.rare");
                  break;
               case 1:
                  price = csv.intByName("100.unique");
                  break;
               case 2:
                  price = csv.intByName("100.epic");
                  break;
               case 3:
                  price = csv.intByName("100.heroic");
                  break;
               default:
                  price = 0;
            }
            break;
         }
      }

      csv.close();
      return price;
   }
}
