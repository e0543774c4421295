import java.io.DataOutputStream;
import java.io.IOException;

public final class HeroSlot
{
  Hero2 hero;
  int slotIndex;

  HeroSlot(Hero2 hero, int slotIndex)
  {
    this.hero = hero;
    this.slotIndex = slotIndex;
  }

  public final Hero2 getHero() {
    return this.hero;
  }

  final void save(DataOutputStream out)
    throws IOException
  {
    // The hero's data comes before the slot index, so a reader must take them in that order.
    this.hero.write(out);
    out.writeInt(this.slotIndex);
  }
}
