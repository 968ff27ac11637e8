package com.obtavo.myata.db.domain;

import com.j256.ormlite.field.DatabaseField;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Entity {
    /**
     * Database-generated key, never read from or written to JSON by Jackson.
     */
    @JsonIgnore @DatabaseField(columnName = _ID, generatedId = true) public int _id;

    public static final String _ID = "_id";
}
