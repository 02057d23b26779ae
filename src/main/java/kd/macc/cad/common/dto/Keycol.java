package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * A material dimension key: the keycol string and the id of its key record.
 */
public class Keycol implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String keycol;

    public Keycol(Long id, String keycol) {
        this.id = id;
        this.keycol = keycol;
    }

    public Long getId() { return id; }
    public String getKeycol() { return keycol; }
}
