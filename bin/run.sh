#!/usr/bin/env bash
# Runs a main class of the project from the working directory target/ttirec (two levels below the
# project root, where DBIntegrator looks for conf/). Usage: bin/run.sh <main class> [args]
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
[ -d target/classes ] || mvn -q -B compile
[ target/classpath.txt -nt pom.xml ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="$root/target/classes:$(cat target/classpath.txt)"
# eXist runs with its own Quartz 2 ahead of the project's Quartz 1.
[[ $1 == org.exist.* ]] && cp="$root/target/exist/quartz-2.3.2.jar:$cp"
mkdir -p target/ttirec
cd target/ttirec
# The folders of configure.properties and, per CNPJ, of validados and rejeitados.
mkdir -p entrada pdf saida retorno autorizadas outras rejeitadas \
	$(sed -n 's/^[0-9]*=//p' "$root"/src/main/resources/validados.properties "$root"/src/main/resources/rejeitados.properties)
# A test certificate for the configured CNPJs, its password stored so that no start prompts for it.
if [ ! -f certificado.pfx ]; then
	keytool -genkeypair -storetype PKCS12 -keystore certificado.pfx -storepass ttirec -keypass ttirec \
		-alias certificado -keyalg RSA -dname "CN=TTIRec teste" -validity 3650 >/dev/null
	echo "certificado.pfx=ttirec" >> senhas.properties
fi
exec java -Djava.rmi.server.hostname=localhost -Dh2.bindAddress=127.0.0.1 -cp "$cp" "$@"
