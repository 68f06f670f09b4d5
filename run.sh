#!/bin/sh
# Starts the program here, after "mvn package": the providers' stand-in of stubs/ on port 8089, the AS400's
# stand-in (an H2 database in target/as400, library PAGAMENTI, user PELLA, password SEGRETA), then the application.
set -e
cd "$(dirname "$0")"
p=target/plugins
[ -f target/as400.mv.db ] || java -cp $p/h2.jar org.h2.tools.RunScript -user PELLA -password SEGRETA \
	-url "jdbc:h2:./target/as400;INIT=CREATE SCHEMA PAGAMENTI\;SET SCHEMA PAGAMENTI" -script src/main/resources/sql/as400.sql
java stubs/com/pelladex/stubs/ProviderStub.java 8089 &
trap "kill $!" EXIT
mkdir -p target/run/configuration
{
	echo eclipse.application=com.pelladex.payments.application
	echo osgi.bundles.defaultStartLevel=4
	echo org.osgi.framework.system.packages.extra=javax.servlet,javax.servlet.http,javax.servlet.jsp,org.apache.commons.beanutils,org.jdom,org.jdom.input
	echo osgi.bundles=$(ls $p | grep -v -e launcher -e osgi_ | sed -e 's/^\(org.apache.felix.scr\|org.eclipse.equinox.common\|org.eclipse.equinox.event\|h2\).jar$/&@2:start/' -e 's/^org.eclipse.core.runtime.jar$/&@start/' | paste -sd, -)
} > target/run/configuration/config.ini
u=http://localhost:8089
java -Dpaypal.url=$u/nvp -Dnexi.url=$u/ecomm/api/bo/reportOrdini -Dbraintree.url=$u -Das400.url=jdbc:h2:$PWD/target/as400 \
	-jar $p/org.eclipse.equinox.launcher.jar -configuration target/run/configuration -data target/run/workspace -nosplash -consoleLog "$@"
