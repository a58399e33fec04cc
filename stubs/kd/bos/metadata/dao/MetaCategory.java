/* Stand-in for the host platform: kinds of designer metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity, Mobile
}
