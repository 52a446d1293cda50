/*
 * Room data-access interface for the examination table: list all rows, look up by file name,
 * insert, delete, update, and clear the table.
 */
package ru.caltano.psmobile.examinations;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ExaminationDAO {
    @Query("SELECT * FROM examination")
    List<Examination> getAll();

    /**
     * IS compares null-safely, so a null filename finds a row whose filename is NULL.
     */
    @Query("SELECT * FROM examination WHERE filename is :filename")
    Examination getByFilename(String filename);

    @Insert
    void insertAll(Examination... examinations);

    @Delete
    void delete(Examination examination);

    @Update
    public void update(Examination... examinations);

    @Query("DELETE FROM examination")
    public void nukeTable();
}
