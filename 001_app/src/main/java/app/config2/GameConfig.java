/*
 * Room entity for table GameConfig, keyed by the pair appKey and productId.
 */
package app.config2;

import androidx.room.Entity;

@Entity(tableName = "GameConfig", primaryKeys = {"appKey", "productId"})
public class GameConfig {
}
