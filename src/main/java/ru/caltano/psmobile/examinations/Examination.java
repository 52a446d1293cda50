package ru.caltano.psmobile.examinations;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One stored examination file name and whether it has been sent.
 */
@Entity(tableName = "examination")
public class Examination {
    /**
     * Leave id at 0 on insert so the database assigns the key.
     */
    @PrimaryKey(autoGenerate = true) public int id;

    @ColumnInfo(name = "filename") public String filename;

    @ColumnInfo(name = "sent") public boolean sent;
}
