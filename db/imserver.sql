-- Base de datos de usuarios de imserver (PostgreSQL).

CREATE TABLE IF NOT EXISTS users (
    user_code   varchar(64) PRIMARY KEY,
    given_names text NOT NULL DEFAULT '',
    father_name text NOT NULL DEFAULT '',
    mother_name text NOT NULL DEFAULT '',
    address     text NOT NULL DEFAULT '',
    commune     text NOT NULL DEFAULT '',
    city        text NOT NULL DEFAULT '',
    country     text NOT NULL DEFAULT '',
    position    text NOT NULL DEFAULT '',
    phone1      text NOT NULL DEFAULT '',
    fax         text NOT NULL DEFAULT '',
    email       text NOT NULL DEFAULT '',
    domain      text NOT NULL DEFAULT ''
);

-- Abre un cursor sobre los usuarios, a lo más p_integer filas, ordenados por código de usuario.
CREATE OR REPLACE FUNCTION imserver$users_get(p_type text, p_integer integer, p_text text,
                                              p_page_index integer, OUT p_users refcursor)
LANGUAGE plpgsql AS $$
BEGIN
    OPEN p_users FOR
        SELECT user_code, given_names, father_name, mother_name, address, commune, city,
               country, position, phone1, fax, email, domain
          FROM users
         ORDER BY user_code
         LIMIT p_integer;
END;
$$;
