/**
 * Abstract item with a count starting at 1; subclasses supply id, name, description, values.
 */
public abstract class Item {
    public int count = 1;

    public abstract short getValue(int valueType, int param);

    public abstract String getName();

    public abstract String getDescription();

    public abstract int getId();
}
