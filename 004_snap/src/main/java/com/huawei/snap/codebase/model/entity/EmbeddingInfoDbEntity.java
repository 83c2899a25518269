/*
 * JPA entity mapped to the embedding_info table, storing a model id string under a
 * database-generated key; Lombok supplies accessors, constructors and a builder.
 */
package com.huawei.snap.codebase.model.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "embedding_info")
public class EmbeddingInfoDbEntity {
    /**
     * With IDENTITY the database assigns the key on insert, so a new entity keeps the primitive
     * default 0 until persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private long id;
    @Column(name = "model_id")
    private String modelId;
}
