/*
 * Marks this class as a Room entity stored in the table named BaseConfig.
 */
package app.config2;

import androidx.room.Entity;

@Entity(tableName = "BaseConfig")
public class BaseConfig {
}
