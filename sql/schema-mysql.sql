-- MariaDB/MySQL schema for the three *MySqlImpl providers.
create table if not exists JOB_TIME (
	`key` varchar(255) not null primary key,
	`time` datetime(3) not null,
	last_changed datetime(3) not null
);

create table if not exists SCHEDULE_PLANNING (
	id varchar(64) not null primary key,
	name varchar(255),
	`desc` varchar(1024),
	cluster varchar(255),
	cron varchar(255),
	status varchar(32),
	job_name varchar(255),
	job_type varchar(32),
	params text,
	job_resource text,
	job_class varchar(255),
	job_opts varchar(1024),
	job_envs text,
	start_time datetime(3),
	end_time datetime(3),
	time_key varchar(255),
	wait_time_key varchar(1024),
	time_step varchar(32),
	defer_time_step varchar(32)
);

create table if not exists JOB_EXECUTE_HISTORY (
	id varchar(64) not null primary key,
	name varchar(255),
	`desc` varchar(1024),
	cluster varchar(255),
	status varchar(32),
	type varchar(32),
	params text,
	job_resource text,
	job_class varchar(255),
	job_opts varchar(1024),
	job_envs text,
	progress float,
	submit_time datetime(3),
	start_time datetime(3),
	end_time datetime(3),
	job_node_id varchar(255),
	schedule_planning_id varchar(64)
);
