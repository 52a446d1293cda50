/*
 * A Room database that holds only the Examination entity at schema version 1; examinationDAO gives
 * access to its table.
 */
package ru.caltano.psmobile.examinations;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(
        entities = {Examination.class},
        version = 1,
        exportSchema = false
)
public abstract class ExaminationDB extends RoomDatabase {
    public abstract ExaminationDAO examinationDAO();
}
