package cl.pelnorex.imserver.db;

import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * Resultado de ejecutar un procedimiento almacenado en la base de datos del
 * sistema.
 */
@XmlType(name = "ProcedureResult")
public abstract class ProcedureResult implements Serializable {

    private static final long serialVersionUID = 1;
}
