// Stand-in for the host platform's kind of design metadata (kd.bos).
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
