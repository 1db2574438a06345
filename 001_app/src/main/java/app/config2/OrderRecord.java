/*
 * Room entity mapped to the table named Order, not the class name.
 */
package app.config2;

import androidx.room.Entity;

@Entity(tableName = "Order")
public class OrderRecord {
}
