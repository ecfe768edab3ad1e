package cl.pelnorex.imserver.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Clase base para clases que ejecutan procedimientos almacenados.
 */
public abstract class ProcedureBase {

    /**
     * Permite construir un <code>CallableStatement</code>, los que en este
     * sistema siempre son de solo avance y solo lectura.
     *
     * @param connection Conexi\u00f3n a la base de datos.
     * @param sql        Sentencia SQL para el procedimiento almacenado.
     * @return Objeto <code>CallableStatement</code> listo para utilizar.
     * @throws SQLException Error de base de datos al llamar al procedimiento.
     */
    protected static CallableStatement prepareCall(final Connection connection,
                                                   final String sql) throws SQLException {
        return connection.prepareCall(
                sql,
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY
        );
    }
}
