package com.hb.datahub.api;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/** Superclass of every generated entity: holds the identifier that Hibernate requires. */
@MappedSuperclass
public abstract class SimpleHibernatable {

    @Id
    @GeneratedValue
    private Long id;
}
