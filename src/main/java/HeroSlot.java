import java.io.DataOutputStream;
import java.io.IOException;

public final class HeroSlot
{
  Hero2 item;
  int count;

  HeroSlot(Hero2 item, int count)
  {
    this.item = item;
    this.count = count;
  }

  public final Hero2 getItem() {
    return this.item;
  }

  final void save(DataOutputStream out)
    throws IOException
  {
    // The item's data comes before the count, so a reader must take them in that order.
    this.item.write(out);
    out.writeInt(this.count);
  }
}
