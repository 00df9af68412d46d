-- Oracle schema for JobTimeProviderOracleImpl.
create table JOB_TIME (
	"KEY" varchar2(255) not null primary key,
	"TIME" timestamp not null,
	LAST_CHANGED timestamp not null
);
