-- Stand-in for Oracle's single-argument TO_CHAR(number), which PostgreSQL lacks and the plug-in's SQL calls:
-- the number as text, without trailing zeros.
CREATE OR REPLACE FUNCTION to_char(numeric) RETURNS text AS $$
    SELECT trim_scale($1)::text
$$ LANGUAGE sql IMMUTABLE;
